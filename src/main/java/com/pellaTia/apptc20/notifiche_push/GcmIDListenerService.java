/*
 * Declares an empty public class with no fields and no methods.
 */
package com.pellaTia.apptc20.notifiche_push;

public class GcmIDListenerService {}
