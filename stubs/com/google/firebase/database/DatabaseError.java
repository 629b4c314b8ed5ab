/*
 * Stand-in for the Firebase Realtime Database error; the stand-in's reads don't fail, so none is
 * ever made.
 */
package com.google.firebase.database;

public class DatabaseError {
}
