/*
 * Declares an empty class with no fields or methods, so nothing in it runs.
 */
package com.garveto.upg;

public class UpgCfg {
}
