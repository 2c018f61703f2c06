/*
 * Performs one deferred step chosen by kind, casting the target and payload to what that kind
 * needs. The steps are: rebinding the notification listener, delivering a value or an empty result
 * through a ResultDispatcher, running a ValueProvider, or handing a list to a Consumer.
 */
package app.collector;

import app.functions.ValueProvider;
import java.util.function.Consumer;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.service.notification.NotificationListenerService;

import app.bridgeapi.ResultDispatcher;

import java.util.ArrayList;

public final class DeferredAction implements Runnable {
  public final int kind;
  public final Object target;
  public final Object payload;

  public DeferredAction(int kind, Object target, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void run() {
    int i = kind;
    Object data = payload;
    Object owner = target;
    switch (i) {
      case 0: {
        final Context ctx = (Context) owner;
        final ComponentName cn = (ComponentName) data;
        final Handler mainHandler = ListenerUtils.mainHandler;
        ctx.getClass();
        // Nothing happens unless ListenerUtils.isListenerEnabled is true for this context.
        if (!ListenerUtils.isListenerEnabled(ctx)) return;
        try {
          final PackageManager pm = ctx.getPackageManager();
          // Disabling the component and then restoring its default state, followed by
          // requestRebind, asks the system to bind the listener again. DONT_KILL_APP keeps the
          // process running while this happens.
          pm.setComponentEnabledSetting(
              cn,
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
              PackageManager.DONT_KILL_APP);
          pm.setComponentEnabledSetting(
              cn,
              PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
              PackageManager.DONT_KILL_APP);
          NotificationListenerService.requestRebind(cn);
        } catch (final RuntimeException ignored) {
          // ошибки перепривязки игнорируются
        }
        return;
      }
      case 1: {
        ((ResultDispatcher) ((ResultDispatcher) owner).payload).sendValue(data);
        return;
      }
      case 3:
        ((ValueProvider) owner).get();
        return;
      case 4:
        ((ResultDispatcher) owner).notifyEmpty();
        return;
      default: {
        final Consumer holder = (Consumer) owner;
        final ArrayList list = (ArrayList) data;
        holder.accept(list);
        return;
      }
    }
  }
}
