/*
 * Declares an empty class with no fields or methods.
 */
package com.privinor.widget;

public class TypeLinearLayout {
	
}
