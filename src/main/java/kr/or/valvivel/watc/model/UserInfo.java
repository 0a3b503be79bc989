/*
 * User identifiers that Gson fills from the JSON fields cardUid, alUserSn and alUserId.
 */
package kr.or.valvivel.watc.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

public class UserInfo {

  @SerializedName("cardUid")
  @Getter private String cardUid;
  @SerializedName("alUserSn") @Getter private String uuid;
  @SerializedName("alUserId") @Getter private String id;

  /**
   * Joins uuid then cardUid with no separator; a null part becomes the text "null".
   */
  public String getCombinedId() {
    return uuid+cardUid;
  }

}
