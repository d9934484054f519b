/*
 * Plain holder for one policy command's name, version, restriction, command type, payload and
 * extra string; every field is public and mutable.
 */
package com.wellelix.android.athena.enterprise;

//----------------------------------------------------------------------------
//
//	PolicyCommand -- Object representing a policy command.
//
//----------------------------------------------------------------------------
public class PolicyCommand
	{
  //
  //	Data
  //
	public String name	= "";
	public String version	= "1.0";
  /**
   * Unknown never survives construction: the four-argument constructor sets SimpleCommand and the
   * six-argument one copies its argument, which may be null.
   */
  public CommandType type = CommandType.Unknown;
	public RestrictionType restriction = RestrictionType.Restriction;
	public Object payload	= null;
	public String extra		= null;

	//	Constructor
	public PolicyCommand(String name, String version, RestrictionType restriction, Object payload)
		{
		this.name = name;
		this.version = version;
		this.type = CommandType.SimpleCommand;
		this.restriction = restriction;
		// The short constructor has no extra value, so it is always null.
		this.extra = null;
		this.payload = payload;
		}

	//	Constructor
	public PolicyCommand(
			String name,
			String version,
			RestrictionType restriction,
			CommandType type,
			Object payload,
			String extra)
		{
		this.name = name;
		this.version = version;
		this.type = type;
		this.restriction = restriction;
		this.extra = extra;
		this.payload = payload;
		}

	} // End class PolicyCommand
