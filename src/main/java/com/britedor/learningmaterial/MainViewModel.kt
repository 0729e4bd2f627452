/*
 * Declares MainViewModel as a class with no members or supertype.
 */
package com.britedor.learningmaterial

class MainViewModel
