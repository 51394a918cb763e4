/*
 * Exposes the inherited UserListsActivity screen under this app's own class, adding nothing to it.
 */
package com.dalnetia.vtex.activities;

import app.shoppinglist.UserListsActivity;

public class ShoppingListsActivity extends UserListsActivity {
}
