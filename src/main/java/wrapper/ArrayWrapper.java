package wrapper;

public abstract class ArrayWrapper {

    protected final boolean flag;

    protected ArrayWrapper(boolean flag) {
        this.flag = flag;
    }
}
