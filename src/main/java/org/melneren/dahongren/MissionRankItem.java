/*
 * An entry of MissionDetail.list.
 */
package org.melneren.dahongren;

/**
 * A sharer of a mission; prices are strings of fen.
 */
public class MissionRankItem {
	public String NickName;
	public String HeadImgUrl;
	public String FirstPrice;
	public String ClickPrice;
}
