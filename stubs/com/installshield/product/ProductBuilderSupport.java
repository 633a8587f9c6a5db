/*
 * Stand-in for the installer framework (com.installshield.*), which can't be had here: only the
 * members the project calls, doing the host's work plainly.
 */
package com.installshield.product;

import com.installshield.wizard.WizardBuilderSupport;

/**
 * The product beans' builder does the same as the wizard beans'.
 */
public class ProductBuilderSupport extends WizardBuilderSupport {
}
