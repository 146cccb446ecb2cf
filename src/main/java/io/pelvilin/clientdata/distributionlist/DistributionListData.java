/*
 * Creates distribution lists, each with a fresh random distribution id and its members stored as
 * one comma-joined text column.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class DistributionListData {

    private final Connection connection;

    public DistributionListData(Connection connection) {
        this.connection = connection;
    }

    public DistributionListDbRecord create(String name, Set<RecipientKey> members) {
        UUID distributionId = UUID.randomUUID();
        // Members are serialized with RecipientKey.serialize; an empty set stores an empty string.
        // The row id is not returned.
        Sql.run(connection, "INSERT INTO distribution_list (distribution_id, name, members) VALUES (?, ?, ?)", distributionId, name,
                members.stream().map(RecipientKey::serialize).collect(Collectors.joining(",")));
        return new DistributionListDbRecord(distributionId, name, List.copyOf(members));
    }
}
