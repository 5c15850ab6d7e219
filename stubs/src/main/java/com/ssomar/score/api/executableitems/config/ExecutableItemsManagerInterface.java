// Stand-in for SCore's ExecutableItemsManagerInterface: finds ExecutableItems definitions by id.
package com.ssomar.score.api.executableitems.config;

import java.util.Optional;

public interface ExecutableItemsManagerInterface {
    Optional<ExecutableItemInterface> getExecutableItem(String id);
}
