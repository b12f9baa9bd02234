/*
 * Inherits all OtherDevice behaviour and overrides none of the IDevice methods.
 */
package com.dorritix.applocker.deviceutils.advance;

public class LGDevice extends OtherDevice  {



}
