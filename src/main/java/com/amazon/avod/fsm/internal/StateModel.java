package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Contains information about states in a finite state machine.
 */
public class StateModel<S, T> {
    /**
     * Each declared state maps to exactly one node. A state is never added twice.
     */
    private final Map<State<S, T>, Node> mStateMap = Maps.newHashMap();
    /**
     * Sentinel above all top-level states. Its state and parent are both null, so a null from the
     * public getCommonParent means the only shared ancestor is this root.
     */
    private final Node mRoot = new Node(null, null);
    
    private void addState(final Node parent, final State<S, T> state) {
        Preconditions.checkNotNull(state);
        // The check rejects duplicates before any node is created, so a failed call leaves the
        // tree unchanged.
        Preconditions.checkState(!mStateMap.containsKey(state), String.format("State %s was already declared.", state));
        
        final Node child = new Node(state, parent);
        mStateMap.put(state, child);
        parent.addChild(child);
    }
    
    /**
     * Gets all of the ancestor states of the {@code state} stopping when you hit
     * the {@code stopAt} {@link Node}. Not included in the ancestor list will be the {@code stopAt} state.
     * Ordering of the list will be bottom-up i.e. the most derived state will be first and the root last.
     */
    private List<State<S, T>> getAncestors(final State<S, T> state, final Node stopAt) {
        Preconditions.checkNotNull(state);
        Preconditions.checkState(mStateMap.containsKey(state), String.format("State %s was never declared.", state));
        
        // A new list on every call, so callers may mutate the result.
        final List<State<S, T>> ancestors = Lists.newLinkedList();
        
        // stopAt must be the node itself, one of its ancestors or the root. With root, A, B, C,
        // stopping at root gives [B, A]; stopping at A gives [B]; and state == stopAt gives an
        // empty list.
        for (Node current = mStateMap.get(state); current != stopAt; current = current.getParent()) {
       	
        	// Stops before adding the stopAt state, so that state is always excluded.
        	if( current.getParent() == stopAt ) {
        		break;
        	}
        	
            State<S, T> parent = current.getParent().getState();
            ancestors.add(parent);            
        }
        
        return ancestors;
    }
    
    /**
     * If you think of the tree as an unbalanced one where all the edges from root to any given
     * node are of the same length then this method essentially ends up finding the nearest 
     * common ancestor (NCA) of the given nodes in the tree.
     * 
     * @param node1 State node whose common ancestor you are seeking
     * @param node2 State node whose common ancestor you are seeking
     * @return Common parent node (which is any node that is a valid parent of both nodes) 
     *         between node1 and node2. Falls back to root so never returns null 
     */
    private Node getCommonParent(final Node node1, final Node node2) {
        /* If no common node is found then we return root to signal back to the caller */
        final Node returnNode = mRoot;
        
        // For root, A, B, C with siblings D and E under A, C has depth 3 and E has depth 2, so C
        // is first lifted to B.
        int node1DepthFromRoot = getLengthToRoot(node1);
        int node2DepthFromRoot = getLengthToRoot(node2);
        
        Node nodeDepth1 = node1;
        Node nodeDepth2 = node2;
        
        // Get both nodes at same depth
        while (node1DepthFromRoot > node2DepthFromRoot) {
            nodeDepth1 = nodeDepth1.getParent();
            --node1DepthFromRoot;
        }

        while (node2DepthFromRoot > node1DepthFromRoot) {
            nodeDepth2 = nodeDepth2.getParent();
            --node2DepthFromRoot;
        }
        
        // Now traverse towards root
        while (nodeDepth1 != mRoot && nodeDepth2 != mRoot) {
            
            // We found common parent
            if (nodeDepth1 == nodeDepth2) {
                // If one node was an ancestor of the other, equalizing depth already made them
                // equal. A node compared with itself returns itself.
                return nodeDepth1;
            }
            
            nodeDepth1 = nodeDepth1.getParent();
            nodeDepth2 = nodeDepth2.getParent();
        }
        
        return returnNode;
    }
    
    /**
     * Gets the number of parents (i.e. depth) between node and root.
     * Example, if node is the root then the return value is zero.
     *
     * @param node State node whose root depth is to be retrieved.
     * @return integer i greater than or equal to 0.
     */
    private int getLengthToRoot(final Node node) {
        // Root gives 0 and a top-level state gives 1.
        int length = 0;
        
        for (Node current = node; current != mRoot; current = current.getParent()) {
            ++length;
        }
        
        return length;
    }
    
    // Append child to root
    public void addState(final State<S, T> newState) {
        final Node root = mRoot;
        // Declares a top-level state.
        addState(root, newState);
    }
    
    // Append child to the given parent state
    public void addState(final State<S, T> parentState, final State<S, T> newState) {
        Preconditions.checkNotNull(parentState);
        // The parent must have been declared first or this throws IllegalStateException.
        Preconditions.checkState(mStateMap.containsKey(parentState), String.format("Parent state %s was not declared.", parentState));

        final Node parent = mStateMap.get(parentState);
        addState(parent, newState);
    }
    
    /**
     * Gets all of the ancestor states of the {@code state}, excluding the root.
     * Ordering of the list will be bottom-up i.e. most derived state will be first.
     */
    public List<State<S, T>> getAncestors(final State<S, T> state) {
        // The root is excluded because its state is null.
        return getAncestors(state, mRoot);
    }
    
    /**
     * Gets all of the ancestor states of the {@code state} stopping when you hit the {@code stopAt} state (which is excluded).
     * Ordering of the list will be bottom-up i.e. most derived state will be first.
     */
    public List<State<S, T>> getAncestors(final State<S, T> state, final State<S, T> stopAt) {
        Preconditions.checkNotNull(stopAt);
        // stopAt must be declared. It is also expected to be an ancestor of state.
        Preconditions.checkState(mStateMap.containsKey(stopAt), String.format("State %s was never declared.", stopAt));
        
        final Node top = mStateMap.get(stopAt);
        
        return getAncestors(state, top);
    }
    
    public State<S, T> getCommonParent(final State<S, T> node1, final State<S, T> node2) {
        Preconditions.checkNotNull(node1);
        Preconditions.checkNotNull(node2);
        Preconditions.checkState(mStateMap.containsKey(node1), String.format("State %s was never declared.", node1));
        Preconditions.checkState(mStateMap.containsKey(node2), String.format("State %s was never declared.", node2));
                
        // Returns null when the nearest shared node is the root.
        return getCommonParent(mStateMap.get(node1), mStateMap.get(node2)).getState();
    }
    
    /**
     * Use this when performing a transition for the reported state as well as the desired state.
     * This will determine the exact order to perform {@link State#exit(State, Object)} for the {@code currentState},
     * followed by performing {@link State#enter(State, Object)} for the {@code desiredState}.
     * 
     * @param currentState FSM's current state (can be {@code null} if you are initializing the entry point for your state machine)
     * @param desiredState FSM's desired state (can be {@code null} if you only want to exit your state machine, but this is unusual)
     * @param outStatesToExit ordered list of states to exit
     * @param outStatesToEnter ordered list of states to enter
     */
    public void getTransitionPath(final State<S, T> currentState, final State<S, T> desiredState, 
                final List<State<S, T>> outStatesToExit, final List<State<S, T>> outStatesToEnter) {
        Preconditions.checkNotNull(outStatesToExit);
        Preconditions.checkNotNull(outStatesToEnter);
        
        if (currentState == null) {
            /* We have no current state, so we are just entering into initial state */
            Preconditions.checkNotNull(desiredState);
            
            // Lists.reverse turns the bottom-up ancestor list into a top-down one, so outer states
            // are entered before inner ones.
            final List<State<S, T>> ancestors = Lists.reverse(getAncestors(desiredState));
            
            /* Add any ancestors top-down, then the most derived state */
            outStatesToEnter.addAll(ancestors);
            outStatesToEnter.add(desiredState);
        } else if (desiredState == null) {
            Preconditions.checkNotNull(currentState);
            /* We are exiting all states */
            final List<State<S, T>> ancestors = getAncestors(currentState);
            
            /* Currently no new ancestors, so the order is simple */
            outStatesToExit.add(currentState);
            // Exits run innermost first, ending at the top-level state.
            outStatesToExit.addAll(ancestors);
        } else {
            // Neither state contains itself in its ancestor list, so a self-transition falls to
            // the cousin branch. There the common parent is the state itself, so it is exited once
            // and entered once.
            final List<State<S, T>> parents = getAncestors(desiredState);
            
            /* desiredState is an ancestor of currentState */
            if (getAncestors(currentState).contains(desiredState)) {
                
                /* Exit from current state up to and including the desired state */
                outStatesToExit.add(currentState);
                // Adds only the states strictly between currentState and desiredState.
                outStatesToExit.addAll(getAncestors(currentState, desiredState));
                // The desired state is exited and then re-entered, not left untouched.
                outStatesToExit.add(desiredState);
                
                /* Re-enter the desired state */
                outStatesToEnter.add(desiredState);
            } else if (parents.contains(currentState)) {
                /* desiredState is a descendant of currentState, so nothing is exited */
                
                /* Order is reversed for us to properly enter parents down to child */
                outStatesToEnter.addAll(Lists.reverse(getAncestors(desiredState, currentState)));
                // States strictly between currentState and desiredState are entered top-down
                // first, and the desired state is entered last.
                outStatesToEnter.add(desiredState);
            } else {  
                /* Find the nearest common ancestor of both states */
                final State<S, T> commonParent = getCommonParent(desiredState, currentState);
                
                /* If we can find a common parent, then we have a cousin transition to perform */
                if (commonParent != null) {
                    /* Exit from current state up to but excluding the common node */
                    outStatesToExit.add(currentState);
                    // The common parent stays entered. For root, A, {B, C}, {D, E} going from C to
                    // E, the exits are [C, B] and the enters are [D, E].
                    outStatesToExit.addAll(getAncestors(currentState, commonParent));
                    
                    /* Enter down to and including the desired state */
                    outStatesToEnter.addAll(Lists.reverse(getAncestors(desiredState, commonParent)));
                    outStatesToEnter.add(desiredState);
                } else {
                    /* No common parent, We'll have to add items to exits and enters */
                    outStatesToExit.add(currentState);
                    // Only the root is shared, so every state up to the top level is exited and
                    // the whole chain of the desired state is entered.
                    outStatesToExit.addAll(getAncestors(currentState));
                    
                    /* Order is reversed for us to properly enter parents down to child */
                    outStatesToEnter.addAll(Lists.reverse(getAncestors(desiredState)));
                    outStatesToEnter.add(desiredState);
                }
            }
        }
    }
    
    /**
     * One node per declared state, plus the root. Parent links are fixed at construction.
     */
    private class Node {
        private final List<Node> mChildren = Lists.newLinkedList();
        private final State<S, T> mState;
        private final Node mParent;

        public Node(final State<S, T> state, final Node parent) {
            mState = state;
            mParent = parent;
        }
        
        public void addChild(final Node child) {
            mChildren.add(child);
        }
        
        public Node getParent() {
            return mParent;
        }
        
        public State<S, T> getState() {
        	return mState;
        }
    }
}
