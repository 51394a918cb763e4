/*
 * Subclass of CategoriesFragment with no members of its own.
 */
package com.dalnetia.vtex.fragments;

public class CategoryFragment extends CategoriesFragment {}
