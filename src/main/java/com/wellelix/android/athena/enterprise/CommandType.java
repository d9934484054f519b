/*
 * Kinds of command a PolicyCommand can carry; its field starts at Unknown, but both constructors
 * overwrite it.
 */
package com.wellelix.android.athena.enterprise;

//----------------------------------------------------------------------------
//
//	CommandType -- The type of command to execute.
//
//----------------------------------------------------------------------------
enum CommandType
  {
  SimpleCommand,
  CustomCommand,
  Unknown
  } // End CommandType
