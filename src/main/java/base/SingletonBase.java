package base;

public abstract class SingletonBase {
}
