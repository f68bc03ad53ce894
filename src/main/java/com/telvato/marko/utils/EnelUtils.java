package com.telvato.marko.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.telvato.marko.classes.Actions;

import java.util.List;

public class EnelUtils {
    public static final String REGISTER_NUMBER = "register_number";
    private static final String TOKEN_SP = "mobauth_token";

    public static boolean isScmAction(Actions action) {
        return action.getUrl().startsWith("scm://");
    }

    public static String getScmId(Actions action) {
        // strip the "scm://" prefix
        String scmId = action.getUrl().length() > 6
                ? action.getUrl().substring(6)
                : "";
        return scmId;
    }

    public static boolean isScmInstalled(Context c) {
        // The item id "0" only fills the extra; resolution depends on the action and type, not on
        // the id.
        Intent scm = EnelUtils.generateScmIntent("0");
        return EnelUtils.canRespondToIntent(scm, c);
    }

    public static boolean isMobAuthInstalled(Context c) {
        Intent scm = EnelUtils.generateMobAuthIntent(c);
        return EnelUtils.canRespondToIntent(scm, c);
    }


    public static Intent generateMobAuthIntent(Context c) {
        // Returns null when the package has no launch activity, so callers must check before
        // starting it.
        Intent mobAuthIntent = c.getPackageManager().getLaunchIntentForPackage("com.enel.in.wfm.mobauth");
        if (mobAuthIntent != null) {
            mobAuthIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mobAuthIntent.putExtra("requestToken", true);
            mobAuthIntent.putExtra("requestMatricola", true);
            mobAuthIntent.putExtra("requestNome", true);
            mobAuthIntent.putExtra("requestAuthorizationAll", true);
            mobAuthIntent.putExtra("requestUO", true);
            mobAuthIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return mobAuthIntent;
    }

    public static Intent generateScmIntent(String scmId) {
        Intent scmIntent = new Intent();
        scmIntent.setAction("com.enel.in.wfm.scmsp.COMBENIA_VIEW");
        scmIntent.setType("text/plain");
        scmIntent.putExtra("itemId", scmId);

        return scmIntent;
    }

    /**
     * True when at least one activity matches; a NullPointerException thrown during the query is
     * printed and treated as no match.
     */
    private static boolean canRespondToIntent(Intent toCheck, Context c) {
        PackageManager mgr = c.getPackageManager();
        boolean result = false;
        try {
            List<ResolveInfo> list = mgr.queryIntentActivities(toCheck, 0);
            if (list.size() > 0) {
                result = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean hasToken(Context context) {
        String token = GenericSharedPreferences.loadString(context, context.getPackageName(), TOKEN_SP);
        // The result of loadString is dereferenced directly; after removeToken stores "" this
        // returns false.
        return !token.isEmpty();
    }

    public static void setToken(Context context, String s) {
        GenericSharedPreferences.save(context, context.getPackageName(), TOKEN_SP, s);
    }

    public static void removeToken(Context context) {
        setToken(context, "");
    }

    public static String getToken(Context context) {
        String token = GenericSharedPreferences.loadString(context, context.getPackageName(), TOKEN_SP);
        return token;
    }


    /**
     * Reads the name, register number, token, authorization and unit extras from the mobauth
     * reply, but only the token decides the result: true when a requestToken string extra is
     * present. Nothing is saved here, so storing the token is left to setToken.
     */
    public static boolean manageMobauthActivityResult(Context context, Intent data) {
        String out = "";

        String name = data.getStringExtra("requestName");
        if (name != null) {
            out += " " + name;
        }

        String matricola = data.getStringExtra("requestRegisteNumber");
        if (matricola != null) {
            out += " " + matricola;
        }

        String t = data.getStringExtra("requestToken");
        if (t != null) {
            out +=  " " + t;
        }

        String authAll = data.getStringExtra("requestAuthorizationAll");
        if (authAll != null) {
            out +=  " " + authAll;
        }

        String uo = data.getStringExtra("requestUO");
        if (uo != null) {
            out +=  " " + authAll;
        }

        return t != null;
    }

    /**
     * The reply key is spelled requestRegisteNumber, unlike the requestMatricola key sent in the
     * request.
     */
    public static String mobauthActivityResultRegisterNumber(Context context, Intent data) {
        return data.getStringExtra("requestRegisteNumber");
    }

    public static String mobauthActivityResultName(Context context, Intent data) {
        return data.getStringExtra("requestName");
    }

}
