/*
 * Parses the current request's user id text as a long; non-numeric text throws
 * NumberFormatException.
 */
package kd.fi.ict.util;

import kd.bos.context.RequestContext;

/**
 * 上下文工具
 */
public class ContextUtil {
	private ContextUtil() {
	}

	/** 当前用户 */
	public static long getUserId() {
		return Long.parseLong(RequestContext.get().getUserId());
	}
}
