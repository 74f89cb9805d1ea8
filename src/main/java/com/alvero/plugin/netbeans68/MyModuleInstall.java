package com.alvero.plugin.netbeans68;

import com.alvero.launcher.PluginServer;
import com.alvero.plugin.netbeans68.editor.EditorOpener;

import org.openide.modules.ModuleInstall;

/**
 * Module start: the plug-in server the profiler UI asks to open code, answered by EditorOpener.
 */
public final class MyModuleInstall extends ModuleInstall {
  @Override
  public void restored() {
    PluginServer.start(new EditorOpener());
  }
}
