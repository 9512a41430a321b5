package com.syroto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syroto.baduanjin.R;
import com.syroto.utils.Config;
import com.syroto.utils.SyrotoUtils;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The 23 apps, and what their tests and the start command share. */
public final class Apps {
    /**
     * Order matters: MainScreenTest pairs each name with its id by index, so adding or moving a
     * name shifts those ids.
     */
    public static final String[] NAMES = {"baduanjin", "buwobu", "cjlts", "dahuanghua", "dangaoshu",
            "lbqdbb", "lghpy", "mamaliwu", "mamashengbing", "mmsgd", "nanguawu", "wanmm", "wgznl", "wtymm",
            "wuweixiong", "xiaociwei", "xiaomaoqiu", "xiaoqigui", "xiaoyanshu", "xiaozhangyu", "xiongbichu",
            "xueyouyong", "yldqw"};

    private Apps() {
    }

    public static Collection<Object[]> parameters() {
        List<Object[]> parameters = new ArrayList<>();
        for (String name : NAMES) {
            parameters.add(new Object[] {name});
        }
        return parameters;
    }

    /**
     * Each app's activities live in package com.syroto.<app>. An unknown app name throws
     * ClassNotFoundException.
     */
    public static Class<? extends Activity> activity(String app, String simpleName) throws ClassNotFoundException {
        return Class.forName("com.syroto." + app + "." + simpleName).asSubclass(Activity.class);
    }

    /** Points every server URL at this machine, as each test and run does first. */
    public static void useLocalServer() {
        new Config(RuntimeEnvironment.getApplication())
                .setValues(Collections.singletonMap(SyrotoUtils.SERVER_IP_KEY, "127.0.0.1"));
    }

    /** The file name each app saves its downloaded update under. */
    public static String apkFileName(String app) {
        // Only baduanjin has its own file name; every other app follows Syroto_Book01_<app>.apk.
        return "baduanjin".equals(app) ? "Syroto_Brolife_BaDuanJin.apk" : "Syroto_Book01_" + app + ".apk";
    }

    /** Runs the main looper until a dialog has been shown and dismissed again, from whichever thread. */
    public static Dialog awaitDialogShownAndDismissed() throws InterruptedException {
        // Polls instead of idling once, because the dialog may be shown from a background thread.
        // Gives up after 30 s.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is still showing does not count; the loop waits for it to be
            // dismissed.
            if (dialog != null && !dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog shown and dismissed within 30 s");
    }

    /** Runs the action and returns the status it passed to System.exit, or null if it did not exit. */
    public static Integer exitStatusOf(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // checkExit throws, so System.exit hands control back here with its status.
        // checkPermission allows everything else, so the action otherwise runs normally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
            return null;
        } catch (ExitTrapped exit) {
            return exit.status;
        } finally {
            // Restores the previous manager even when the action throws something else.
            System.setSecurityManager(before);
        }
    }

    /**
     * A SecurityException, the type checkExit is allowed to throw out of System.exit.
     */
    private static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** Whether the load screen shows its still first frame in place of the loading animation. */
    public static boolean animationStopped(Activity load) {
        // Stopped means the background was replaced by a drawable that is not an
        // AnimationDrawable, not merely that the animation is halted.
        return !(load.findViewById(R.id.load_imgView).getBackground() instanceof AnimationDrawable);
    }

    /**
     * Runs the main looper until the load screen shows its message or starts another activity, and
     * says which.
     */
    public static String awaitLoadOutcome(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            View errorPanel = activity.findViewById(R.id.errorPanel);
            // The message panel is checked before started activities, so whichever appears first
            // decides the result.
            if (errorPanel.getVisibility() == View.VISIBLE) {
                return "message: " + ((TextView) activity.findViewById(R.id.errorText)).getText();
            }
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                // Explicit intents report their class. Others report their action, data and MIME
                // type, which is how the installer intent is matched.
                return "started: " + (next.getComponent() != null ? next.getComponent().getClassName()
                        : next.getAction() + " " + next.getDataString() + " " + next.getType());
            }
            Thread.sleep(20);
        }
        // Returned rather than thrown, so the caller's failing assertEquals shows this text.
        return "no message and no activity within 30 s";
    }
}
