package app.view;

/** One responder's answer; when every responder has answered and none took the event, it goes to text input. */
public final class SessionCallback {
    public final SessionHolder holder;
    private boolean answered;

    public SessionCallback(SessionHolder holder) {
        this.holder = holder;
    }

    public void onKeyEventHandled(boolean handled) {
        if (answered) {
            throw new IllegalStateException("The key event was already answered");
        }
        answered = true;
        holder.unanswered--;
        holder.handled |= handled;
        if (holder.unanswered == 0 && !holder.handled) {
            holder.plugin.sendKeyToInput(holder.event);
        }
    }
}
