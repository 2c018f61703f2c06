/*
 * Fixed list of system settings screens, across several device makers, where auto-start or
 * background launch can be allowed. The class is abstract and has no instance members, so it
 * serves only to hold the static SCREENS list.
 */
package app.collector;

import java.util.List;

import collections.ArrayListFactory;

// Auto-start / background-launch settings screens of various device makers.
public abstract class AutoStartWhitelist {

    /**
     * Entries are built once, when the class is initialized, in the order written. Several entries
     * share one package and differ only in class name; AppScreen.equals compares both names, so
     * these count as distinct screens. A class name need not begin with its package name, as the
     * last entry shows.
     */
    public static final List<AppScreen> SCREENS = ArrayListFactory.of(new AppScreen[]{
        // xiaomi miui
        new AppScreen("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        // huawei / honor
        new AppScreen("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        new AppScreen("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        new AppScreen("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        // oppo / coloros
        new AppScreen("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        new AppScreen("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        new AppScreen("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        // oneplus
        new AppScreen("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        // vivo / iqoo
        new AppScreen("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        new AppScreen("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        // asus, letv
        new AppScreen("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
        new AppScreen("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
        // samsung
        new AppScreen("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")});
}
