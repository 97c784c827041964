/*
 * Holds one eagerly created instance, reachable only through getInstance because the constructor
 * is private.
 */
package app.singletons;

import base.SingletonBase;

public class SingletonHolderB extends SingletonBase {
    private static final SingletonHolderB instance = new SingletonHolderB();

    private SingletonHolderB() {}

    public static SingletonHolderB getInstance() {
        return instance;
    }
}
