#!/bin/sh
# Stand-in for the content update server: serves contents.zip at http://localhost:8080/contents.zip
# (AppConst.UPDATE_SERVER_URL), which UpdateAPI.update unpacks into AppConst.UPDATE_DIR_PATH.
# Each top folder of the zip is one content pack, named <Title_With_Underscores>_img_ or ..._gif_:
#   Name_img_/promo.jpg, 0.jpg .. N.jpg     (photo pack: the app offers pictures 0..N)
#   Name_gif_/promo.jpg, 0.gif .. N.gif     (GIF pack: the app offers GIFs 0..N)
# The sample packs here are made from skimage's astronaut.png (NASA photo, public domain): scaled down,
# mirrored and recoloured, and GIFs of a few frames panning over the face.
cd "$(dirname "$0")" && exec python3 -m http.server "${PORT:-8080}" --bind 127.0.0.1
