import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends GameActor implements GameData {
    private int delay;
    private boolean ready;
    
    public AnimatedSprite(short[] data) {
        super(data);
    }
    
    final void initFromShorts(short[] data) {
        super.initFromShorts(data);
        hitbox = new short[4];
        rangeBox = new short[4];
        safeBox = new short[4];
        hitbox[0] = (short)(data[7] + x);
        hitbox[1] = (short)(data[8] + y);
        hitbox[2] = (short)(hitbox[0] + data[9]);
        hitbox[3] = (short)(hitbox[1] + data[10]);
        switch (typeId) {
            case 22: {
                if (GameMap.animLow == -1) {
                    GameMap.animLow = visualId;
                } else if (GameMap.animHigh == -1) {
                    GameMap.animHigh = visualId;
                }
                System.out.println(new StringBuffer("_nCrtAnim:").append(actionId)
                                   .toString());
                reserveA = data[6];
                reserveB = data[12];
                delay = data[16];
                if (width == 0) {
                    ready = true;
                } else {
                    ready = false;
                }
                break;
            }
            case 24: {
                rangeBox[0] = (short)x;
                rangeBox[1] = (short)y;
                rangeBox[2] = (short)(rangeBox[0] + data[11]);
                rangeBox[3] = (short)(rangeBox[1] + data[12]);
                width = data[4];
                reserveA = data[13];
                reserveB = data[14];
                reserveC = data[15];
                reserveD = data[16];
                addFlags(16);
                if (width == 0) {
                    ready = true;
                } else {
                    ready = false;
                }
                break;
            }
        }
    }
    
    final void update() {
        switch (typeId) {
            case 22: {
                boolean flag = false;
                if (width == 0) {
                    flag = ResourceArchive.rectsIntersect(EntityManager.player.hitbox, hitbox);
                } else if (width == 1) {
                    if (!ready) {
                        return;
                    }
                    flag = true;
                } else if (width == 2) {
                    flag = false;
                }
                switch (actionId) {
                    case 4: {
                        break;
                    }
                    case 25: {
                        if (flag) {
                            if (reserveB != -1) {
                                GameActor entity = EntityManager.findById(reserveB);
                                if (entity != null && entity.typeId == 24 && entity.reserveA != 1) {
                                    if (entity.reserveA == 10 && entity.hitbox[0] == GameMap.lockLeft) {
                                        GameMap.lockLeft = 0;
                                    }
                                    if (entity.reserveA == 11 && entity.hitbox[2] == GameMap.lockRight) {
                                        GameMap.lockRight = 0;
                                    }
                                    if (entity.reserveA == 12 && entity.hitbox[1] == GameMap.lockTop) {
                                        GameMap.lockTop = 0;
                                    }
                                    if (entity.reserveA == 13 && entity.hitbox[3] == GameMap.lockBottom) {
                                        GameMap.lockBottom = 0;
                                    }
                                    if (EntityManager.sceneData != null) {
                                        EntityManager.sceneData = null;
                                    }
                                    EntityManager.remove(entity);
                                }
                            }
                            EntityManager.remove(this);
                        }
                        break;
                    }
                    case 21: {
                        break;
                    }
                    case 26: {
                        break;
                    }
                    case 12: {
                        break;
                    }
                    case 2: {
                        break;
                    }
                    case 3: {
                        if (flag) {
                            ScriptRunner.reset();
                            if (ScriptRunner.start(reserveB)) {
                                EntityManager.remove(this);
                            }
                        }
                        break;
                    }
                    case 28: {
                        if (EntityManager.pendingItem == null ||
                            EntityManager.pendingItem.special) {
                            if (reserveB != -1) {
                                GameActor entity = EntityManager.findById(reserveB);
                                if (entity != null) {
                                    if (reserveA == -1 ||
                                        GameMap.indexOfSlot(GameMap.slotIds, GameMap.slotCounts, reserveA) == -1) {
                                        entity.addFlags(128);
                                        EntityManager.remove(this);
                                        break;
                                    }
                                }
                            }
                            if (flag &&
                                (
                                (reserveA == 0 && EntityManager.player.velX < 0) ||
                                (reserveA == 1 && EntityManager.player.velX > 0) ||
                                (reserveA == 2 && EntityManager.player.velZ < 0) ||
                                (reserveA == 3 && EntityManager.player.velZ > 0)
                                ) && 
                                EntityManager.player.actionId == 1 &&
                                reserveA != -1) {
                                if (GameMap.indexOfSlot(GameMap.slotIds, GameMap.slotCounts, reserveA) != -1) {
                                    GameMap.removeSlot(GameMap.slotIds, GameMap.slotCounts, reserveA);
                                    WeatherEffects.setState(6, -1, -1);
                                    if (EntityManager.pendingItem != null &&
                                        EntityManager.pendingItem.special) {
                                        GameScreen2.markVisited(GameMap.mapIndex + 1);
                                    }
                                    GameScreen.setScreen(101);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 24: {
                if (reserveA == 10 && hitbox[0] == GameMap.lockLeft) {
                    GameMap.lockLeft = 0;
                }
                if (reserveA == 11 && hitbox[2] == GameMap.lockRight) {
                    GameMap.lockRight = 0;
                }
                if (reserveA == 12 && hitbox[1] == GameMap.lockTop) {
                    GameMap.lockTop = 0;
                }
                if (reserveA == 13 && hitbox[3] == GameMap.lockBottom) {
                    GameMap.lockBottom = 0;
                }
                if (ResourceArchive.rectsIntersect(hitbox, GameMap.viewRect)) {
                    GameActor player = EntityManager.player;
                    switch (reserveA) {
                        case 3: {
                            if (ResourceArchive.rectsIntersect(player.hitbox, hitbox)) {
                                if (rangeBox[2] - x != 0) {
                                    GameMap.scrollX = GameMap.anchorActor.x - (rangeBox[2] - x);
                                }
                                if (rangeBox[3] - height != 0) {
                                    GameMap.scrollY = GameMap.anchorActor.height - (rangeBox[3] - height);
                                }
                                EntityManager.remove(this);
                            }
                            break;
                        }
                        case 0:
                        case 2: {
                            if (ResourceArchive.rectsIntersect(player.hitbox, hitbox)) {
                                reserve();
                            } else if (EntityManager.sceneData != null) {
                                if (!ResourceArchive.rectsIntersect(player.hitbox, EntityManager.sceneData.hitbox)) {
                                    release();
                                }
                            }
                            if (
                                ResourceArchive.rectsIntersect(player.hitbox, hitbox) &&
                                (EntityManager.sceneData != null &&
                                 EntityManager.findById(EntityManager.sceneData.delay) != null)) {
                                if (isClear()) {
                                    release();
                                    EntityManager.remove(this);
                                }
                            }
                            break;
                        }
                        case 1: {
                            boolean flag = false;
                            if (width == 0) {
                                flag = ResourceArchive.rectsIntersect(player.hitbox, rangeBox);
                            } else if (width == 1) {
                                if (!ready) {
                                    return;
                                }
                                flag = true;
                            }
                            if (EntityManager.sceneData == null) {
                                if (flag) {
                                    reserve();
                                }
                            }
                            if (EntityManager.sceneData != null) {
                                if (isClear()) {
                                    release();
                                    EntityManager.remove(this);
                                }
                            }
                            break;
                        }
                        case 10: {
                            if (x <= EntityManager.player.x &&
                                ResourceArchive.rectsIntersect(hitbox, GameMap.viewRect)) {
                                GameMap.lockLeft = hitbox[0];
                            }
                            break;
                        }
                        case 11: {
                            if (x >= EntityManager.player.x &&
                                ResourceArchive.rectsIntersect(hitbox, GameMap.viewRect)) {
                                GameMap.lockRight = hitbox[2];
                            }
                            break;
                        }
                        case 12: {
                            if (ResourceArchive.rectsIntersect(hitbox, GameMap.viewRect)) {
                                GameMap.lockTop = hitbox[1];
                            }
                            break;
                        }
                        case 13: {
                            if (ResourceArchive.rectsIntersect(hitbox, GameMap.viewRect)) {
                                GameMap.lockBottom = hitbox[3];
                            }
                            break;
                        }
                        case 14: {
                            ResourceArchive.rectsIntersect(hitbox, EntityManager.player.hitbox);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
    
    private static boolean isClear() {
        if (GameMap.busyCount > 0) {
            return false;
        }
        if (EntityManager.pendingItem != null &&
            EntityManager.pendingItem.special) {
            return true;
        }
        if (EntityManager.pendingItem != null) {
            return false;
        }
        return true;
    }
    
    private void reserve() {
        if (EntityManager.pendingItem != null) {
            EntityManager.sceneData = this;
        }
    }
    
    private static void release() {
        EntityManager.remove(EntityManager.sceneData);
        EntityManager.sceneData = null;
    }
    
    public final void paint(Graphics g) {
    }
    
}
