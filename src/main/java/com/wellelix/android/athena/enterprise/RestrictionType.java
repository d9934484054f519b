/*
 * Restriction kinds a PolicyCommand carries; Restriction is only the field's initial value,
 * replaced by both constructors.
 */
package com.wellelix.android.athena.enterprise;

//----------------------------------------------------------------------------
//
//	RestrictionType -- The type of restriction
//
//----------------------------------------------------------------------------
enum RestrictionType
	{
	Restriction,
	Roaming
	} // End enum RestrictionType
