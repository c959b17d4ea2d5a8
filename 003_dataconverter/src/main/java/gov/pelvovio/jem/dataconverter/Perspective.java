/*
 * Lays out a fixed perspective with the editor area hidden. Its id is the lowercased class name,
 * "gov.pelvovio.jem.dataconverter.perspective".
 */
package gov.pelvovio.jem.dataconverter;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory
{
  public static final String ID = Perspective.class.getName().toLowerCase();

  public void createInitialLayout(IPageLayout p_Layout)
  {
    p_Layout.setEditorAreaVisible(false);
    p_Layout.setFixed(true);
  }
}
