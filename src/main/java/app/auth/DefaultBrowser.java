/*
 * Chooses the activity to open web links with, limited to browsers that also provide a custom-tabs
 * service. findDefaultBrowser builds one browsable http VIEW intent and asks the package manager
 * for two things: the system default handler, and every activity that matches. It then keeps only
 * the activities whose package resolves a service for the custom-tabs action.
 * buildPreferredPackages ranks package names with the default handler first and the fixed list
 * after it. pickActivity returns the candidate that best fits that ranking, or null when there is
 * none. Finder holds no state, so the single static instance serves every call.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class DefaultBrowser
{
    /**
     * デフォルトブラウザの判定
     */
    public static final Finder finder = new Finder(null);

    /**
     * 優先するブラウザのパッケージ名
     */
    private static final List<String> browserPackages = CollectionsKt.listOf(
              "com.android.chrome"
            , "com.google.android.apps.chrome"
            , "com.android.chrome.beta"
            , "com.android.chrome.dev"
    );

    /**
     * Read by buildPreferredPackages, which appends these names after the default handler's
     * package, so their order here is the fallback priority.
     */
    public static final List<String> getBrowserPackages()
    {
        return browserPackages;
    }

    public static final class Finder
    {
        private Finder()
        {
        }

        /**
         * The marker argument is ignored, and the static field passes null. It only delegates to
         * the private no-argument constructor.
         */
        public Finder(DefaultConstructorMarker marker)
        {
            this();
        }

        /**
         * デフォルトブラウザを取得する
         * @param context コンテキスト
         * @return 取得結果
         */
        public final ActivityInfo findDefaultBrowser(Context context)
        {
            // デフォルトブラウザを取得
            ActivityInfo result;
            PackageManager pm = context.getPackageManager();

            // An http URI with empty parts matches any activity whose filter accepts the http
            // scheme, so this one intent stands for any web link.
            Intent tmpIntent = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.fromParts("http", "", null));

            // Throws if the builder chain produced null; the message string only labels the
            // failure.
            Intrinsics.checkNotNullExpressionValue(tmpIntent, "Intent()\n               \u2026mParts(\"http\", \"\", null))");

            // With MATCH_DEFAULT_ONLY this is the user's chosen handler. When no default is set it
            // may be a chooser rather than a browser, which is why pickActivity does not trust it
            // blindly.
            ActivityInfo defaultActivity =
                    tmpIntent.resolveActivityInfo(pm, PackageManager.MATCH_DEFAULT_ONLY);

            List browserList;
            List browsers;

            // for Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // MATCH_ALL also returns activities that are not marked as default. API 33 and
                // later use the ResolveInfoFlags overload of this call.
                browserList = pm.queryIntentActivities(
                        tmpIntent, PackageManager.ResolveInfoFlags.of((long) PackageManager.MATCH_ALL)
                );
            } else {
                browserList = pm.queryIntentActivities(
                        tmpIntent, PackageManager.MATCH_ALL
                );
            }
            Intrinsics.checkNotNullExpressionValue(
                    browserList,
                    "if (Build.VERSION.SDK_IN\u2026ALL else 0)\n            }"
            );

            // Candidates are kept in query order, and pickActivity's last fallback takes index 0.
            browsers = (List) (new ArrayList());
            // One intent is reused for every candidate; only its target package changes inside the
            // loop.
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");

            Iterator browserIterator = browserList.iterator();

            while (browserIterator.hasNext())
            {
                ResolveInfo info = (ResolveInfo) browserIterator.next();
                serviceIntent.setPackage(info.activityInfo.packageName);

                // for Android 13+
                ResolveInfo tmpRslvInfo;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    tmpRslvInfo = pm.resolveService(serviceIntent, PackageManager.ResolveInfoFlags.of(0L));
                } else {
                    tmpRslvInfo = pm.resolveService(serviceIntent, 0);
                }
                // A non-null result means the package exports a service for the custom-tabs
                // action, so only such browsers become candidates.
                if (tmpRslvInfo != null) {
                    browsers.add(info.activityInfo);
                }
            }

            List<String> browserOrder = buildPreferredPackages(defaultActivity);
            result = pickActivity(browsers, browserOrder, defaultActivity);
            return result;
        }

        /**
         * Selection order is: the default handler if it is itself a candidate; then, for each
         * preferred package in turn, the first candidate from that package; then the first
         * candidate; otherwise null. Example: if the default is a chooser and the candidates are
         * [X, Y], with Y's package second in the fixed list and X's not listed, then Y is
         * returned.
         */
        private final ActivityInfo pickActivity(List browser, List packages, ActivityInfo bestActivity)
        {
            // If this check fails, the default's package still ranks first in packages, so its
            // candidate is found by the loop below.
            if (bestActivity != null && browser.contains(bestActivity))
                return bestActivity;
            Iterator packageIterator = packages.iterator();
            while (packageIterator.hasNext())
            {
                String packageName = (String) packageIterator.next();
                Iterator activityIterator = browser.iterator();
                while (activityIterator.hasNext())
                {
                    ActivityInfo activity = (ActivityInfo) activityIterator.next();
                    if (Intrinsics.areEqual(activity.packageName, packageName))
                    {
                        return activity;
                    }
                }
            }
            // `isEmpty() ^ true` means not empty. An empty candidate list returns null, and
            // callers must handle that.
            return (browser.isEmpty() ^ true) ? (ActivityInfo) browser.get(0) : null;
        }

        /**
         * A package name can appear twice if the default is also in the fixed list; that is
         * harmless because the first match wins.
         */
        private final List<String> buildPreferredPackages(ActivityInfo bestActivity)
        {
            List packages = (List) (new ArrayList());
            if (bestActivity != null)
            {
                String packageName = bestActivity.packageName;
                Intrinsics.checkNotNullExpressionValue(packageName, "defaultBrowser.packageName");
                packages.add(packageName);
            }

            packages.addAll((Collection) DefaultBrowser.getBrowserPackages());
            return (List<String>) packages;
        }
    }
}
