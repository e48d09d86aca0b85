/*
 * Declares a class with no fields and no methods beyond Object's.
 */
package com.symedex.avea.model;

public class EmptyModel {
}
