package com.amazon.identity.auth.device.utils;

public interface Copyable<T extends Copyable<T>> extends Cloneable {

    /**
     * Copy data to new instance. @see java.lang.Object#clone()
     * 
     * @return clone of current object
     */
    public T copy();
}
