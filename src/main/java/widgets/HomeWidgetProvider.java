package widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import live.yastats.app.R;

/** The home-screen widget: today's plays and minutes and the current track, from the widget preferences. */
public final class HomeWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        manager.updateAppWidget(ids, views(context));
    }

    /** The widget's views from what the widget channel stored; -1 stands for a missing count. */
    public static RemoteViews views(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("yastats_widget", 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_title, prefs.getString("title", ""));
        views.setTextViewText(R.id.widget_artist, prefs.getString("artist", ""));
        int plays = prefs.getInt("plays", -1);
        int minutes = prefs.getInt("minutes", -1);
        views.setTextViewText(R.id.widget_plays, plays < 0 ? "–" : String.valueOf(plays));
        views.setTextViewText(R.id.widget_minutes, minutes < 0 ? "–" : String.valueOf(minutes));
        views.setTextViewText(R.id.widget_playing, context.getString(prefs.getBoolean("playing", false)
                ? R.string.widget_playing : R.string.widget_paused));
        return views;
    }
}
