package com.nimbuzz;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen2;
import unnamed.ChatController;
import unnamed.ChatUtil;

/**
 * The chat client's MIDlet. The controller does the work; this class starts it, ends it and
 * answers the code's questions about the device and the suite. The build flags are MIDlet
 * attributes ("true" or "false", on when absent).
 */
public class Nimbuzz extends MIDlet {
    private static Nimbuzz instance;
    private ChatController controller;

    public Nimbuzz() {
        instance = this;
    }

    public static Nimbuzz getInstance() {
        return instance;
    }

    /**
     * The first call starts the controller; a later one (after pauseApp) resumes its session.
     */
    protected void startApp() {
        if (controller == null) {
            controller = new ChatController(this);
        } else {
            controller.setSoundEnabled(true);
        }
        controller.startApplication();
    }

    protected void pauseApp() {
    }

    /**
     * Cleanup only: the counters are saved. Leaving the application is quit() or destroy().
     */
    protected void destroyApp(boolean unconditional) {
        if (controller != null) {
            ChatUtil.saveStats(controller.getStats());
        }
    }

    public static void quit() {
        if (instance != null) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }

    public static void destroy() {
        quit();
    }

    public static void minimizeApp() {
        if (instance != null) {
            Display.getDisplay(instance).setCurrent(null);
        }
    }

    public static void showUnknownState() {
        quit();
    }

    public static void onLoginComplete() {
    }

    public static void onEvent() {
    }

    /**
     * The two-letter code of the device's locale, "en" when it has none.
     */
    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    public static InputStream getResourceStream(String name) {
        return Nimbuzz.class.getResourceAsStream(name);
    }

    public static InputStream getResourceAsStream(String name) {
        return Nimbuzz.class.getResourceAsStream(name);
    }

    public static Image createImage(String name) throws IOException {
        return Image.createImage(name);
    }

    public static String getClientVersion() {
        String version = getAttribute("MIDlet-Version");
        return version != null ? version : "1.0";
    }

    /**
     * A contact to chat with, given to the suite at launch (attribute Chat-Jid); none by default.
     */
    public static String getPendingJid() {
        return getAttribute("Chat-Jid");
    }

    public static boolean hasPhoneBook() {
        return System.getProperty("microedition.pim.version") != null;
    }

    public static boolean isVibraSupported() {
        return BaseScreen2.hasVibration();
    }

    public static boolean hasExtendedOptions() {
        return isOn("Extended-Options");
    }

    public static boolean isEnabled() {
        return isOn("Group-Actions");
    }

    public static boolean isNimbuzzEnabled() {
        return isOn("Room-Calls");
    }

    public static boolean isCallingEnabled() {
        return isOn("Calls");
    }

    public static boolean isVoiceEnabled() {
        return isOn("Voice-Calls");
    }

    private static String getAttribute(String name) {
        return instance != null ? instance.getAppProperty(name) : null;
    }

    private static boolean isOn(String name) {
        return !"false".equals(getAttribute(name));
    }
}
