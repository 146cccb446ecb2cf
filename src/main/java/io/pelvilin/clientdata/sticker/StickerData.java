/*
 * Loads every sticker pack and then, with one further query per pack, that pack's stickers ordered
 * by sticker_id. The LinkedHashMap keeps the packs in the order the first query returned them.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.Sql;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StickerData {

    private final Connection connection;

    public StickerData(Connection connection) {
        this.connection = connection;
    }

    public Map<StickerPackRecord, List<StickerRecord>> findAll() {
        Map<StickerPackRecord, List<StickerRecord>> packs = new LinkedHashMap<>();
        for (StickerPackRecord pack : Sql.list(connection, "SELECT * FROM sticker_pack", rs -> new StickerPackRecord(rs.getString("pack_id"),
                rs.getString("pack_key"), rs.getString("title")))) {
            packs.put(pack, Sql.list(connection, "SELECT * FROM sticker WHERE pack_id = ? ORDER BY sticker_id", rs -> new StickerRecord(
                    rs.getString("pack_id"), rs.getInt("sticker_id"), rs.getString("emoji")), pack.packId()));
        }
        return packs;
    }
}
