/*
 * Handles GET requests for the DHL shipping plugin's edit page by filling the model and rendering
 * the "Layout" view.
 */
package com.elneren.dhl.web

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.{RequestMethod, RequestMapping}
import com.elneren.util.Logger

@Controller
class DhlController extends Logger {
  @RequestMapping(value = Array("/plugins/shipping/dhl/edit"), method = Array(RequestMethod.GET))
  def form(model: java.util.Map[AnyRef, AnyRef]): String = {
    model.put("basePath", "/com/elneren/dhl")
    model.put("content", "Form")
    "Layout"
  }
}
