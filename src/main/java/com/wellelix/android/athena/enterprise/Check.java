package com.wellelix.android.athena.enterprise;

//----------------------------------------------------------------------------
//
// Check -- Interface definition that is used to specify a check
//
//----------------------------------------------------------------------------
interface Check
	{
  //	test
  public Boolean test(Object args);

  } // End interface Check
