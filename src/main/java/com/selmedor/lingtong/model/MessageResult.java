/*
 * One message row. The ahibernate annotations map each field to a column of table message for
 * BaseDaoImpl, and GetDataUtil also parses lists of this class from getMessage replies. Identity
 * is the id alone, so equals and hashCode let lists and sets treat two copies of one message as
 * the same.
 */
package com.selmedor.lingtong.model;

import com.zenlenix.lk.ahibernate.annotation.Column;
import com.zenlenix.lk.ahibernate.annotation.Id;
import com.zenlenix.lk.ahibernate.annotation.Table;

/**
 * 推送资讯，存于 message 表。id 为服务器消息 id（主键），dateline 为 "yyyy-MM-dd HH:mm:ss"，
 * time 为 "yyyy-MM-dd"，uid 为所属用户。两条资讯 id 相同即相等。
 */
@Table(name = "message")
public class MessageResult {

	@Id
	@Column(name = "id")
	private Integer id;
	@Column(name = "content")
	private String content;
	@Column(name = "dateline")
	private String dateline;
	@Column(name = "cate")
	private String cate;
	@Column(name = "push_title")
	private String push_title;
	@Column(name = "time")
	private String time;
	@Column(name = "uid")
	private String uid;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}

	public String getPush_title() {
		return push_title;
	}

	public void setPush_title(String push_title) {
		this.push_title = push_title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MessageResult))
			return false;
		// Reads the other object's field directly. Two null ids count as equal, which matches
		// hashCode returning 0 for null.
		Integer other = ((MessageResult) o).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

}
