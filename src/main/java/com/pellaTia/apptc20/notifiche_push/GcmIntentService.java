/*
 * Declares a class whose only member is a private SecondaryBroadcastReceiver field, with no
 * methods.
 */
package com.pellaTia.apptc20.notifiche_push;

public class GcmIntentService {
    private SecondaryBroadcastReceiver br;
}
