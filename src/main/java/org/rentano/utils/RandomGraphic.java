/*
 * Builds a random verification code of length characters drawn from chars with SecureRandom. It
 * draws the code on a white PNG over six random lines and returns the text (verifyCode) and the
 * Base64 PNG (verifyCodeImage) in one new map. Any exception is printed and turned into a null
 * result, so callers must handle null.
 */
package org.rentano.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 生成验证码及其图片（PNG 的 base64 文本）
 */
public class RandomGraphic {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static Map<String, Object> generateVerifyCode(int length, String chars) {
        try {
            StringBuilder verifyCode = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // Each character is picked uniformly from chars. An empty chars makes nextInt
                // throw, which ends in the catch and a null result.
                verifyCode.append(chars.charAt(RANDOM.nextInt(chars.length())));
            }
            // One 20-pixel slot per character plus a 20-pixel margin: length 4 gives a 100 by 40
            // image.
            int width = 20 + length * 20, height = 40;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            //干扰线
            for (int i = 0; i < 6; i++) {
                graphics.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
                graphics.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
            }
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
            for (int i = 0; i < length; i++) {
                // Text channels stay below 120, darker than the lines (below 200), so the
                // characters stand out on white.
                graphics.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
                // x starts at 12 and steps 20 per character; the baseline varies from 28 to 33.
                graphics.drawString(String.valueOf(verifyCode.charAt(i)), 12 + i * 20, 28 + RANDOM.nextInt(6));
            }
            graphics.dispose();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ImageIO.write(image, "png", outputStream);
            Map<String, Object> result = new HashMap<>();
            result.put("verifyCode", verifyCode.toString());
            result.put("verifyCodeImage", Base64.getEncoder().encodeToString(outputStream.toByteArray()));
            return result;
        } catch (Exception e) {
            System.out.println("生成验证码失败：" + LogUtils.getException(e));
            return null;
        }
    }
}
