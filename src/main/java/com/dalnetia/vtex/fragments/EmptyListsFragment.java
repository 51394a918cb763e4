/*
 * Inherits all behaviour from CreateShoppingListFragment, adding or overriding nothing.
 */
package com.dalnetia.vtex.fragments;

public class EmptyListsFragment extends CreateShoppingListFragment {}
