/*
 * Declares an empty package-private interface in the identity package, with no members.
 */
package amazon.communication.identity;

interface package_info {}
