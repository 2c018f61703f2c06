package app.functions;

/** A function of no arguments. */
public interface ValueProvider {
    Object get();
}
