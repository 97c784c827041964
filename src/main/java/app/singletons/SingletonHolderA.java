/*
 * Holds one eagerly created instance, reachable only through getInstance because the constructor
 * is private.
 */
package app.singletons;

import base.SingletonBase;

public class SingletonHolderA extends SingletonBase {
    private static final SingletonHolderA instance = new SingletonHolderA();

    private SingletonHolderA() {}

    public static SingletonHolderA getInstance() {
        return instance;
    }
}
