package app.collector;

import collections.ListFactory;
import model.AppRef;

import java.util.Map;

// Known music player packages, each paired with a short service name.
public abstract class MusicApps {

    /**
     * To follow another player, append an AppRef of its package and service name.
     */
    public static final Map APPS = ListFactory.mapOf(
            new AppRef("ru.yandex.music", "yandex"),
            new AppRef("com.soundcloud.android", "soundcloud"));
}
