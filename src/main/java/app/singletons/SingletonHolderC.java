/*
 * Holds one eagerly created instance, reachable only through getInstance because the constructor
 * is private.
 */
package app.singletons;

import base.SingletonBase;

public class SingletonHolderC extends SingletonBase {
    private static final SingletonHolderC instance = new SingletonHolderC();

    private SingletonHolderC() {}

    public static SingletonHolderC getInstance() {
        return instance;
    }
}
