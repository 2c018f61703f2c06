package app.view;

/** What the keyboard manager is attached to. */
public interface Registrar {
}
