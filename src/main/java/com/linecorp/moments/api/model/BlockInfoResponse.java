/*
 * Response envelope whose result field is parsed as a BlockInfo.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.model.BlockInfo;

public class BlockInfoResponse extends ApiResponse<BlockInfo> {

}
