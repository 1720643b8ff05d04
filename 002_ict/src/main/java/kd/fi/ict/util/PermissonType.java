/*
 * Ties each permission item to its fixed permission id, read back through getPermId.
 */
package kd.fi.ict.util;

/**
 * 权限项
 */
public enum PermissonType {
	/** 查看 */
	VIEW("1Q7MJ9ICTVEW"),
	/** 拉取内部交易数据 */
	JTNBJYPULL("1Q7MJDFAAHQK");

	private final String permId;

	PermissonType(String permId) {
		this.permId = permId;
	}

	public String getPermId() {
		return permId;
	}
}
