/*
 * Checks that an icon document is square and at least a given side length. It returns one of three
 * values: an empty string when the icon passes, the caller's invalid-dimensions message when it
 * fails the size check, and the caller's invalid-file message when downloading or reading the
 * image throws.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.ag.util.ImageUtilities;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.awt.Dimension;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatePwaIconDimensions extends Function {
   private static final long serialVersionUID = 1L;
   public static final String FN_NAME = "prtl_util_validatePwaDimensions";
   public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
   /**
    * Arguments are read by position in this order, so reordering the names changes which value
    * eval reads.
    */
   private static final String[] KEYWORDS = new String[] { "iconId", "invalidDimensionsMessage", "invalidFileMessage", "minLength" };
   private final transient ContentService contentService;
   private final transient ImageUtilities imageUtilities;
   private static final Logger LOG = LoggerFactory.getLogger(ValidatePwaIconDimensions.class);

   public ValidatePwaIconDimensions(ContentService contentService, ImageUtilities imageUtilities) {
      this.contentService = contentService;
      this.imageUtilities = imageUtilities;
      setKeywords(KEYWORDS);
   }

   @Override
   public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException{
      // Exactly four arguments are required.
      check(args, 4, 4);
      long iconId = args[0].longValue();
      Value invalidDimensionsMessage = args[1];
      Value invalidFileMessage = args[2];
      // minLength is the smallest allowed side in pixels; with 192, a 192 by 192 icon passes,
      // while 180 by 180 and 200 by 100 both fail.
      int minLength = args[3].intValue();

      try {
         // Downloads the current version and uses the first document in the returned array.
         Document imageDocument = contentService.download(iconId, ContentConstants.VERSION_CURRENT, false)[0];
         // try-with-resources closes the stream even when the dimension check returns early.
         try (InputStream is = imageDocument.getInputStream()) {
            Dimension dimensions = imageUtilities.getEffectiveImageDimensions(is, imageDocument.getDisplayName());

            // Returns the caller's invalid-dimensions value unchanged when the height differs from
            // the width or is below minLength.
            if (dimensions.getHeight() != dimensions.getWidth() || dimensions.getHeight() < minLength) return invalidDimensionsMessage;
         }

         // An empty string is the success signal.
         return Type.STRING.valueOf("");

      } catch (Exception e) {
         // Any exception from the download, the stream or the dimension calculation is logged and
         // turned into the invalid-file message, so a bad document never makes the function throw.
         LOG.error("Could not fetch and process PWA icon", e);
         return invalidFileMessage;
      }
   }
}
