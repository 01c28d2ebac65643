/*
 * Empty public class declaring no fields, methods or explicit constructors.
 */
package com.android.amiloop;

public class DataBindingTriggerClass {
}
