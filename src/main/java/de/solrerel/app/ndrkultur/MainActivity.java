/*
 * Main activity that takes all its behavior from Capacitor's BridgeActivity.
 */
package de.solrerel.app.ndrkultur;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
