/*
 * Static factories that build a new user, blog or nearby implementation on each call, so callers
 * hold only the IUser, IBlog and INear interfaces.
 */
package com.zenvarex.roadqu.core;

import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.BlogImpl;
import com.zenvarex.roadqu.nearby.INear;
import com.zenvarex.roadqu.nearby.impl.NearImpl;
import com.zenvarex.roadqu.user.IUser;
import com.zenvarex.roadqu.user.impl.UserImpl;

public class RoadQuManager
{
	public static IUser buildUserImpl()
	{
		return new UserImpl();
	}
	public static IBlog buildBlogImpl()
	{
		return new BlogImpl();
	}
	public static INear buildNearImpl()
	{
		return new NearImpl();
	}
}
