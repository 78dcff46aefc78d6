/*
 * Stand-in for the Samsung Accessory SDK's handle of a peer (the Gear's agent); no registry
 * serves the SDK.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
}
