/*
 * A distribution list as returned by create: its id, name and members as a list.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.List;
import java.util.UUID;

public record DistributionListDbRecord(UUID distributionId, String name, List<RecipientKey> members) {
}
