package app.event;

public class CoreResult {
}
