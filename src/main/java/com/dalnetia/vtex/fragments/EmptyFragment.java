/*
 * Inherits all of HomeFragment's behavior unchanged and adds nothing.
 */
package com.dalnetia.vtex.fragments;

public class EmptyFragment extends HomeFragment {

}
