/*
 * Holds one pumpkin's CarvingMask together with a change counter, saves the mask as a byte array
 * and ships it to clients. A successful carve bumps the counter, marks the block dirty and, on the
 * server, triggers a block update. The client applies the incoming tag through loadAdditional,
 * which also bumps the counter, so the renderer can compare it with clientMeshVersion and rebuild.
 * A non-empty mask also travels on the dropped item.
 */
package dev.tomer.visceral.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The carving. Only the carving state lives here; the version counts changes
 * so a client-side mesh built from an older state can be told apart from the
 * current one.
 */
public class CarvedPumpkinBlockEntity extends BlockEntity {

    public static final String TAG = "Carving";

    private CarvingMask mask = new CarvingMask();
    private int version;

    /**
     * Typed as Object so this class needs no client-only mesh type; nothing in this class reads or
     * writes it.
     */
    public Object clientMesh; // client-side cache, managed by the renderer
    /** The {@link #version} the cached mesh stands for; -1 before the first build. */
    public int clientMeshVersion = -1;

    public CarvedPumpkinBlockEntity(BlockPos pos, BlockState state) {
        super(VisceralBlocks.CARVED_PUMPKIN_ENTITY.get(), pos, state);
    }

    public CarvingMask mask() {
        return mask;
    }

    public int version() {
        return version;
    }

    /**
     * Cut out around the hit point and, on the server, send the new state to
     * the clients.
     */
    public boolean carve(int faceIndex, double hu, double hv) {
        if (!mask.carve(faceIndex, hu, hv)) {
            return false;
        }
        // Raised only when the mask really changed, so a stroke into an already open spot triggers
        // no resync and no remesh.
        version++;
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 3 both notifies neighbours and sends the change to clients, which then receive
            // the packet built by getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putByteArray(TAG, mask.toBytes());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        CarvingMask decoded = CarvingMask.fromBytes(tag.getByteArray(TAG));
        mask = decoded;
        // Loading always counts as a change, even for identical bytes, because the mask object was
        // replaced and any cached mesh must be rebuilt.
        version++;
    }

    /** The state that goes out with chunks and block updates. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /** Keeps a non-empty carving on the dropped item as block entity data. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (!mask.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.putByteArray(TAG, mask.toBytes());
            // Block entity data carries the type's id alongside the mask. An untouched mask adds
            // no component at all.
            tag.putString("id", String.valueOf(BlockEntityType.getKey(getType())));
            components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
