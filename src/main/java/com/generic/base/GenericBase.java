package com.generic.base;

/**
 * Declares two type parameters and no members; subclasses supply all behavior.
 */
public abstract class GenericBase<T, V extends Object>
{

}
