/*
 * Declares an empty class with no fields or methods.
 */
package com.fenroto.client;

public class GameMenu {
}
