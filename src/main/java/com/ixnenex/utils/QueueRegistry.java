/*
 * Holds named LooperThread instances as static fields, created when the class is first used, so
 * code anywhere in the app can hand work to a shared thread per area such as chat, contacts,
 * settings or Bluetooth. Each field is volatile, so a thread assigned in place of one is seen by
 * every other thread.
 */
package com.ixnenex.utils;

public class QueueRegistry {
    public static volatile LooperThread chatQueue = new LooperThread("chatQueue");;
    public static volatile LooperThread globalQueue = new LooperThread("globalQueue");;
    public static volatile LooperThread contactQueue = new LooperThread("contactQueue");;
    public static volatile LooperThread bluetoothQueue = new LooperThread("bluetoothQueue");;
    public static volatile LooperThread prepareContactsQueue = new LooperThread("prepareContactsQueue");;
    public static volatile LooperThread adIdQueue = new LooperThread("adIdQueue");;
    public static volatile LooperThread settingsQueue = new LooperThread("settingsQueue");;
    public static volatile LooperThread secondAdIdQueue = new LooperThread("adIdQueue");;
    public static volatile LooperThread readContactsQueue = new LooperThread("readContactsQueue");;
    public static volatile LooperThread contactsUiUpdateChecker = new LooperThread("contactsUIUpdateChecker");;
    public static volatile LooperThread contactsTabQueue = new LooperThread("contactsTabQueue");;
    public static volatile LooperThread secondContactsTabQueue = new LooperThread("contactsTabQueue");;
    public static volatile LooperThread thirdContactsTabQueue = new LooperThread("contactsTabQueue");;
}
