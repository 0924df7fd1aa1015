package com.selnovo.game.controller.shop;

import jp.myem.lib.controller.ControllerBase;

/**
 * 駅弁屋TOP画面のコントローラ
 */
public class ShopTopViewController extends ControllerBase {
}
