/*
 * Response to a link reorder, returning the reordered links under the key platforms.
 */
package com.miratix.entity.rsp;

import java.util.List;

public class UpdateLinkSeqRsp {
    public List<Link> platforms;
}
